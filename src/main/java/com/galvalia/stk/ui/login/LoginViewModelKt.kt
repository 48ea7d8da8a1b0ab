@file:JvmName("LoginViewModelKt")

package com.galvalia.stk.ui.login

import com.galvalia.stk.util.tr

/** 登录被停时落到登录页的原因提示。why: "phone" = 这台手机被停用；其它 = 登录 ID 被停用。 */
fun loginStoppedText(why: String): String = if (why == "phone")
    /**
     * Any value other than "phone", including empty, gets the login-ID text.
     */
    tr("这台手机的 App 登录已被暂停（客户中心）。请联系管理员。",
        "App login is stopped on this phone (customer portal). Please contact your administrator.")
else
    tr("这个登录 ID 已被暂停使用（客户中心）。请联系管理员。",
        "This login ID is stopped (customer portal). Please contact your administrator.")
