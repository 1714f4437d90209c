/*
 * Carries no fields; posting an instance is the whole signal.
 */
package com.landanor.linkservice.rxbus.event

class FieldworkCustomerUpdateEvent {
}
