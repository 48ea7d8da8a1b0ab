/*
 * The licence screen reads container.license and its state while composing and shows the status
 * card for every status. The activation, registration and PID-recovery cards appear for every
 * status except FULL. Each form keeps its inputs and a result pair (ok flag and text) in
 * remembered state. Refresh, activate and register go through run, which clears the card's
 * message, launches the call in the composition's scope and turns the returned refusal text, or
 * its absence, into that pair. While lic.checking is true, each card's action button is disabled.
 */
package com.galvalia.stk.ui.license

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

import com.galvalia.stk.AppContainer
import com.galvalia.stk.license.LicStatus
import com.galvalia.stk.ui.settings.ResultText
import com.galvalia.stk.ui.settings.SettingsCard
import com.galvalia.stk.ui.settings.SettingsField
import com.galvalia.stk.ui.settings.SettingsScaffold
import com.galvalia.stk.util.Dates
import com.galvalia.stk.util.tr

import kotlinx.coroutines.launch

/**
 * 授权: the licence status and days left, purchase and registration details, the support contact
 * and this device's id; refresh the status, activate with PID and email, register and recover the
 * PID. [blocking] is the form the app shows in place of its screens while the licence is locked
 * (expired trial or revoked): it has no back, and the app's screens return once the state unlocks.
 * Each action shows the licence server's answer as text.
 */
@Composable
fun LicenseScreen(container: AppContainer, blocking: Boolean, onBack: () -> Unit) {
    val lic = container.license
    // Read once per composition; every card below renders from this one snapshot of the state.
    val st = lic.state
    // Tied to this composition, so calls still running are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Each card's result is null for nothing to show, or true or false with the text to show.
    var checkMsg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Activation inputs; editing either field clears actMsg, so an old answer never sits beside
    // changed input.
    var pid by remember { mutableStateOf("") }
    var actEmail by remember { mutableStateOf("") }
    var actMsg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Registration inputs; only name and email are required before the Register button enables.
    var name by remember { mutableStateOf("") }
    var company by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var regMsg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Recovery inputs; only the email is required before the Recover button enables.
    var recEmail by remember { mutableStateOf("") }
    var recName by remember { mutableStateOf("") }
    var recPhone by remember { mutableStateOf("") }
    var recMsg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    /** Runs one licence call; null from it is success ([ok]), any other text is the refusal. */
    fun run(show: (Pair<Boolean, String>?) -> Unit, ok: String, call: suspend () -> String?) {
        // Clears the old answer as soon as the button is pressed, before the call starts.
        show(null)
        // A null result becomes (true, ok). Any text becomes (false, text), e.g. a returned
        // "Invalid PID" shows as an error in red.
        scope.launch { show(call()?.let { false to it } ?: (true to ok)) }
    }

    // Passing null for onBack when blocking leaves the top bar without a back arrow.
    SettingsScaffold(tr("授权", "License"), if (blocking) null else onBack) {
        if (blocking) {
            Text(
                tr("这台手机的授权已停用，请用 PID 激活，或联系客服。", "This phone's license is locked. Activate it with your PID or contact support."),
                color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold,
            )
        }
        SettingsCard {
            Text(
                when (st.status) {
                    LicStatus.TRIAL -> tr("试用中：还剩 ${st.daysLeft} 天", "Trial: ${st.daysLeft} days left")
                    LicStatus.EXPIRED -> tr("试用已结束", "The trial has ended")
                    LicStatus.FULL -> tr("已授权", "Licensed")
                    LicStatus.REVOKED -> tr("授权已取消", "The license has been cancelled")
                },
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                color = if (st.locked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
            if (st.status == LicStatus.TRIAL || st.status == LicStatus.EXPIRED) {
                // trialEnd is multiplied by 1000 before Dates.dateTime formats it; the end date
                // shows only during the trial and after it ends.
                Text(tr("试用到期：", "Trial ends: ") + Dates.dateTime(st.trialEnd * 1000))
            }
            // Licensee, PID and series each show only when non-blank.
            if (st.licensee.isNotBlank()) Text(tr("授权给：", "Licensed to: ") + st.licensee)
            if (st.pid.isNotBlank()) Text("PID: " + st.pid)
            if (st.series.isNotBlank()) Text(tr("单号系列：", "Document series: ") + st.series)
            if (!st.confirmed) {
                Text(tr("还没有经过授权服务器确认", "Not yet confirmed by the license server"), style = MaterialTheme.typography.bodySmall)
            }
            if (lic.purchaseInfo.isNotBlank()) Text(lic.purchaseInfo, style = MaterialTheme.typography.bodySmall)
            // Only the non-blank parts are joined: a name and an email with a blank company and
            // phone give "name · email".
            lic.reg?.let { r ->
                Text(
                    tr("登记：", "Registered: ") + listOf(r.name, r.company, r.email, r.phone).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shown when either contact is set, with blank parts dropped in the same way as the
            // registration line.
            if (lic.support.phone.isNotBlank() || lic.support.email.isNotBlank()) {
                Text(
                    tr("客服：", "Support: ") + listOf(lic.support.phone, lic.support.email).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // SelectionContainer lets the user select and copy the device ID.
            SelectionContainer {
                Text(tr("设备编号：", "Device ID: ") + lic.deviceId, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
            // The warning includes lic.failedChecks, the count of consecutive checks that could
            // not reach the server.
            if (lic.offlineHint) {
                Text(
                    tr("已连续 ${lic.failedChecks} 次连不上授权服务器，请联网后再检查。",
                        "The license server could not be reached ${lic.failedChecks} times in a row. Please check again when online."),
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                )
            }
            ResultText(checkMsg)
            // Disabled while any licence call is checking; the label switches to show that state.
            OutlinedButton(enabled = !lic.checking, onClick = {
                run({ checkMsg = it }, tr("授权已更新", "License checked")) { lic.check() }
            }) { Text(if (lic.checking) tr("检查中…", "Checking…") else tr("立即检查", "Refresh Status")) }
        }

        // Once the status is FULL, the activation, registration and recovery cards are no longer
        // composed.
        if (st.status != LicStatus.FULL) {
            SettingsCard {
                Text(tr("用 PID 激活", "Activate with a PID"), fontWeight = FontWeight.SemiBold)
                SettingsField(pid, "PID") { pid = it; actMsg = null }
                SettingsField(actEmail, tr("购买时的 email", "Email used for the purchase"), KeyboardType.Email) { actEmail = it; actMsg = null }
                ResultText(actMsg)
                // Both fields must be non-blank; pid and actEmail are passed to activate exactly
                // as typed, untrimmed.
                Button(enabled = !lic.checking && pid.isNotBlank() && actEmail.isNotBlank(), onClick = {
                    run({ actMsg = it }, tr("已激活", "Activated")) { lic.activate(pid, actEmail) }
                }) { Text(tr("激活", "Activate")) }
            }

            SettingsCard {
                Text(tr("登记", "Registration"), fontWeight = FontWeight.SemiBold)
                SettingsField(name, tr("姓名", "Name")) { name = it; regMsg = null }
                SettingsField(company, tr("公司", "Company")) { company = it; regMsg = null }
                SettingsField(email, "Email", KeyboardType.Email) { email = it; regMsg = null }
                SettingsField(phone, tr("电话", "Phone"), KeyboardType.Phone) { phone = it; regMsg = null }
                ResultText(regMsg)
                // Company and phone may be blank; the four fields are passed as typed.
                Button(enabled = !lic.checking && name.isNotBlank() && email.isNotBlank(), onClick = {
                    run({ regMsg = it }, tr("已登记", "Registered")) { lic.register(name, company, email, phone) }
                }) { Text(tr("登记", "Register")) }
            }

            SettingsCard {
                Text(tr("忘记 PID", "Forgot the PID"), fontWeight = FontWeight.SemiBold)
                Text(
                    tr("填写登记时的 email、姓名和电话，PID 会发到该 email。", "Enter the registered email, name and phone; the PID is sent to that email."),
                    style = MaterialTheme.typography.bodySmall,
                )
                SettingsField(recEmail, tr("登记的 email", "Registered email"), KeyboardType.Email) { recEmail = it; recMsg = null }
                SettingsField(recName, tr("登记的姓名", "Registered name")) { recName = it; recMsg = null }
                SettingsField(recPhone, tr("登记的电话", "Registered phone"), KeyboardType.Phone) { recPhone = it; recMsg = null }
                ResultText(recMsg)
                // Unlike the other actions, this does not use run: recover returns the result pair
                // itself, and that pair is shown as is.
                OutlinedButton(enabled = !lic.checking && recEmail.isNotBlank(), onClick = {
                    recMsg = null
                    scope.launch { recMsg = lic.recover(recEmail, recName, recPhone) }
                }) { Text(tr("找回 PID", "Recover the PID")) }
            }
        }
    }
}
