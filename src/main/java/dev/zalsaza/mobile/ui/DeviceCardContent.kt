/*
 * Renders one ADB device as a card row inside 16 dp padding: the device label and a muted
 * serial-and-state line on the left, and a phone icon on the right.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.model.AdbDevice

@Composable
fun ColumnScope.DeviceCardContent(device: AdbDevice) {
    Row(
        modifier = Modifier.padding(16.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all width the icon leaves over, so long labels wrap or
        // shrink here while the icon keeps its size at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = device.label, color = Color.White, fontWeight = FontWeight.SemiBold)
            // Joins serial and state with a middle dot, giving the form "serial · state".
            Text(text = "${device.serial} · ${device.state}", color = Muted)
        }
        // With a null description, accessibility services skip the icon as decorative.
        Icon(imageVector = Icons.Outlined.PhoneAndroid, contentDescription = null, tint = Accent)
    }
}
