package com.valroza.support.paysdk;

/** onGotTokenInfo 的参数 */
public class TokenInfo {
}
