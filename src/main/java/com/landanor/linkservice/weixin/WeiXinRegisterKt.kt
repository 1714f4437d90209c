/*
 * Top-level app id passed to createWXAPI in WeiXinRegister.registerToWeiXin.
 */
package com.landanor.linkservice.weixin

const val APP_ID = "YOUR_WX_APP_ID"
