package com.zenlelin.magiccursor

/** A friendly, user-facing error message. */
class AiError(msg: String) : Exception(msg)
