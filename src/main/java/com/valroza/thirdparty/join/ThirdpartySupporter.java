/*
 * create keeps only the context and the response sink, dropping handler, helper and params;
 * handlePlatformResponse hands every answer to that sink, so calling it before create throws
 * NullPointerException, while the request and lifecycle methods here do nothing.
 */
package com.valroza.thirdparty.join;

import android.content.Context;

/** 第三方平台支持基类：游戏通过 create 装载插件，用 handlePlatformRequest 发请求，经 ThirdpartyResponse 收回复 */
public class ThirdpartySupporter {
	private Context context;
	private ThirdpartyResponse response;

	public void create(Context context, ThirdpartyResponse sThirdpartyResponse,
			ThirdpartyHandler sHandler, ThirdpartyHelper sHelper, String[] params) {
		this.context = context;
		this.response = sThirdpartyResponse;
	}

	public Context getContext() {
		return context;
	}

	/** 没有插件处理的请求 */
	public void handlePlatformRequest(int commandID, int showID, String commandParams) {
	}

	/** 把回复交给游戏 */
	public void handlePlatformResponse(int showID, String data, int code) {
		response.handlePlatformResponse(showID, data, code);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
