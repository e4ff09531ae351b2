/*
 * Conversation kinds; MessageInputStoreImpl sends to a group ID only for GROUP.
 */
package io.trtc.tuikit.atomicxcore.api.conversation

enum class ConversationType {
    UNKNOWN,
    C2C,
    GROUP,
}
