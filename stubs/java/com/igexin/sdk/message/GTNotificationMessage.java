// A small replacement for the Getui SDK's GTNotificationMessage, written for this project (the app uses it only as a type).
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
