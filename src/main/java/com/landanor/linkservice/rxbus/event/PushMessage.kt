/*
 * Event wrapping a PushMessageCode that is fixed at construction.
 */
package com.landanor.linkservice.rxbus.event

import com.landanor.linkservice.push.PushMessageCode

class PushMessage(val code: PushMessageCode) {
}
