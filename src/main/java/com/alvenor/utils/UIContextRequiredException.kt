package com.alvenor.utils

/**
 * Thrown when an action needs to show UI (a dialog, a biometric prompt, a certificate picker) but
 * was started from a plain Context instead of an activity.
 */
class UIContextRequiredException : RuntimeException("this action needs an activity to show its user interface")
