package com.heytap.common.iinterface

/**
 * The app's network detection listener, registered on the centre beside the detector.
 */
interface NetDetectListener
