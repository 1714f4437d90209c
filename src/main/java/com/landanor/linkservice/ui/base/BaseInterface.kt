/*
 * Combines disposal tracking and loading-dialog control; both base screens implement it.
 */
package com.landanor.linkservice.ui.base

interface BaseInterface : DisposeAware, LoadingAware
