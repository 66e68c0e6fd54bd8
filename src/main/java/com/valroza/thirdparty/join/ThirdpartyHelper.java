package com.valroza.thirdparty.join;

/** 游戏交给插件的辅助对象 */
public interface ThirdpartyHelper {
}
