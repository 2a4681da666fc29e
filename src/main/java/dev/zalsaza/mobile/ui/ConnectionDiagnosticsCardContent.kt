/*
 * Renders the bodies of two diagnostics cards, one for the desktop endpoint and one for the phone
 * endpoint, from a nullable EndpointHealth. Both use the same layout: a header row with an icon, a
 * label and a StatusPill, then the endpoint, an optional latency line and a status line. A null
 * health is drawn as offline with fallback text, so a card can show before any check has returned.
 * The two differ only in their offline colours and in the text shown when the endpoint is missing.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.EndpointHealth

@Composable
internal fun ColumnScope.ConnectionDiagnosticsCardContent(health: EndpointHealth?) {
    // The safe call gives null when health is null, and comparing with true turns that into false,
    // so a missing result counts as offline.
    val isOnline = health?.isOnline == true
    
    Column(
        modifier = Modifier.padding(12.dp), 
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Outlined.Computer, contentDescription = null, modifier = Modifier.size(16.dp), tint = if(isOnline) Green else Color(0xFFF87171))
                Text(stringResource(R.string.diag_desktop), color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
            // The pill's text and colour both depend on the same isOnline flag, so its label and
            // colour always agree.
            StatusPill(
                text = if (isOnline) stringResource(R.string.common_online) else stringResource(R.string.common_offline), 
                color = if (isOnline) Green else Red
            )
        }
        
        // When health is null, a hard-coded default endpoint string is shown so this line is never
        // blank.
        Text(
            text = health?.endpoint ?: "http://127.0.0.1:58421", 
            color = Muted, 
            style = MaterialTheme.typography.bodySmall
        )
        
        // The latency line is left out entirely when health or latencyMs is null, so the column
        // gets shorter instead of showing a placeholder.
        health?.latencyMs?.let { latency ->
            Text(
                stringResource(R.string.diag_latency, latency), 
                color = Color(0xFF6EE7B7), 
                style = MaterialTheme.typography.labelSmall
            )
        }
        
        // The first non-null value wins: details, then message, then the checking-status string.
        // For example, details = null and message = "timeout" shows "timeout".
        Text(
            text = health?.details ?: health?.message ?: stringResource(R.string.diag_checking_status), 
            color = if(isOnline) Color.White.copy(alpha=0.8f) else Color(0xFFFCA5A5), 
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Offline parts here use Muted rather than red tints, and health?.isOnline == true is evaluated at
 * each use instead of being stored once.
 */
@Composable
internal fun ColumnScope.TailcatDiagnosticsCardContent(health: EndpointHealth?) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Icon(
                    imageVector = Icons.Outlined.PhoneAndroid,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (health?.isOnline == true) Green else Muted
                )
                Text(
                    stringResource(R.string.diag_tailcat),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            StatusPill(
                text = if (health?.isOnline == true) stringResource(R.string.common_online) else stringResource(R.string.common_offline),
                color = if (health?.isOnline == true) Green else Muted
            )
        }
        // A null health or endpoint shows the not-paired string instead of a default address.
        Text(
            health?.endpoint ?: stringResource(R.string.diag_not_paired),
            color = Muted,
            style = MaterialTheme.typography.bodySmall
        )
        // The same rule as the desktop card applies: latencyMs is formatted into diag_latency only
        // when it is present.
        health?.latencyMs?.let {
            Text(
                stringResource(R.string.diag_latency, it),
                color = Color(0xFF6EE7B7),
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The same details, message, checking-status order is used here, but offline text is Muted
        // instead of tinted.
        Text(
            health?.details ?: health?.message ?: stringResource(R.string.diag_checking_status),
            color = if (health?.isOnline == true) Color.White.copy(alpha = .8f) else Muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
