/*
 * Stands in for Huawei's RemoteMessage (com.huawei.hms.push), which no package registry serves.
 * A plain stand-in written for this project: the app reads nothing of a push, it only wakes up.
 */
package com.huawei.hms.push;

public class RemoteMessage {
}
