package com.galvalia.stk.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.galvalia.stk.data.settings.AppPrefs
import com.galvalia.stk.util.tr

/**
 * Goods receiving approval mode — the subtitle explains that the value submits a Draft GRN (instead
 * of posting directly) and that administrators still do the GRN directly.
 */
@Composable
internal fun ColumnScope.GrnApprovalSwitch(prefs: AppPrefs) {
    // The switch shows prefs.grnApproval and writes each change straight back through
    // saveGrnApproval. The subtitle names AutoCount's approval setting, which the text says Draft
    // GRNs need.
    SwitchRow(
        tr("收货要管理员审批", "Goods receiving needs approval"),
        tr("开启：这台手机的员工收货后按「提交审批」，在 AutoCount 建立草稿收货单（Draft GRN），管理员在「待处理」或 AutoCount 批准后才入库。管理员登录时仍可直接生成 GRN。需要在 AutoCount 开启 Goods Received Note 的 Approval Workflow（Tools → Options → General）。",
            "On: staff on this phone tap \"Submit for approval\" and a Draft GRN is made in AutoCount; the goods go into stock when an administrator approves it (under Pending or in AutoCount). Administrators still make the GRN directly. Needs AutoCount's Approval Workflow for Goods Received Note (Tools → Options → General)."),
        prefs.grnApproval, { prefs.saveGrnApproval(it) },
    )
}
