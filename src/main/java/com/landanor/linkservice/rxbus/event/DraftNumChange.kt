/*
 * Holds no data, so subscribers react to its type alone.
 */
package com.landanor.linkservice.rxbus.event

class DraftNumChange {
}
