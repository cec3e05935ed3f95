/*
 * Static settings: a constant channel id, used by other classes, plus mutable appId, appKey and
 * gzhID.
 */
package app;

public class ConfigClass {
	
	public static final String ChannelID = "100003"; // 渠道id
	public static String appId="YOUR_WECHAT_APP_ID";
	public static String appKey="YOUR_WECHAT_APP_KEY";
	public static String gzhID ="YOUR_WECHAT_GZH_ID";
}
