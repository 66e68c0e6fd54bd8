/*
 * Receives each answer the plug-in sends, tagged by showID.
 */
package com.valroza.thirdparty.join;

/** 游戏实现：接收插件的回复 */
public interface ThirdpartyResponse {
	void handlePlatformResponse(int showID, String data, int code);
}
