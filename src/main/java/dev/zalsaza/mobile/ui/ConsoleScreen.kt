package dev.zalsaza.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.zalsaza.mobile.model.CloudAccount
import dev.zalsaza.mobile.model.CloudInstanceInfo
import dev.zalsaza.mobile.model.ComputeInstance
import dev.zalsaza.mobile.model.KanbanBoard

@Composable
internal fun ConsoleScreen(
    board: KanbanBoard?,
    account: CloudAccount?,
    directInstance: ComputeInstance?,
    cloudInstances: List<CloudInstanceInfo>,
) {
    Text("console")
}
