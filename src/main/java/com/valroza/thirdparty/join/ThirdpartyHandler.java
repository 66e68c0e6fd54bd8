package com.valroza.thirdparty.join;

/** 游戏交给插件的处理器 */
public interface ThirdpartyHandler {
}
