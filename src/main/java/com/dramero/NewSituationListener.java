/*
 * Three parameterless callbacks; each signals only that an update happened and carries no data.
 */
package com.dramero;

public interface NewSituationListener {
    public void onStatData();
    public void onUpdateUnread();
    public void onWorkFlowUpdateUnread();
}
