// A small replacement for the Getui SDK's GTCmdMessage, written for this project (the app uses it only as a type).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
