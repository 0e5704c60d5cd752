package com.quavatra.techlib.api

// Notification Service
enum class NS_ENUM {
    GMS,  // Google
    HMS   // Huawei
}
