/*
 * Concrete receiver target for alarms, inheriting everything from AbstractAlarmNotification
 * unchanged.
 */
package com.lanrador.heroproject;

import com.lanrador.choicescript.AbstractAlarmNotification;

public class AlarmNotification extends AbstractAlarmNotification {
}
