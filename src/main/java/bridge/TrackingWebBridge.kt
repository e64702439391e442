package bridge

/** The object that the page reaches as `AndroidBridge`. */
class TrackingWebBridge
