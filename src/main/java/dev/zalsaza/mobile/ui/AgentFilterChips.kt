/*
 * Shows a Default chip and one chip per synced agent, all reading and writing one selectedAgentId
 * state where null means Default. Tapping the active agent's chip resets the state to null, so
 * each agent chip toggles.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import dev.zalsaza.mobile.R
import dev.zalsaza.mobile.model.AgentOption

/**
 * Agent quick-filter chips: Default plus synced backend agents. Tapping one toggles the
 * selected agent for the chat.
 */
@Composable
internal fun AgentFilterChips(
    selectedAgentId: MutableState<String?>,
    syncedAgents: List<AgentOption>,
) {
    // Active only while no agent is selected; its click handler is built by clearAgentFilter.
    FilterChip(
        label = stringResource(R.string.common_default),
        active = readSelectedAgentId(selectedAgentId) == null,
        onClick = clearAgentFilter(selectedAgentId),
    )
    syncedAgents.forEach { agent ->
        FilterChip(
            label = if (agent.isDefault) {
                // Agents flagged as default get a formatted label around their name.
                stringResource(R.string.misc_agent_default, agent.label)
            } else {
                agent.label
            },
            active = readSelectedAgentId(selectedAgentId) == agent.id,
            onClick = {
                setSelectedAgentId(
                    selectedAgentId,
                    if (readSelectedAgentId(selectedAgentId) == agent.id) null else agent.id,
                )
            },
        )
    }
}
