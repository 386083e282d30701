/*
 * Wraps a speech AI event as an integer type code plus an optional untyped payload. Type only
 * groups the known codes; with source retention the annotation is dropped at compile time, so
 * nothing restricts type to them.
 */
package com.pritezo.wearkit.apis.model.speech

data class WKSpeechAiMessage(val type: Int, val data: Any? = null) {
    @Retention(AnnotationRetention.SOURCE)
    annotation class Type {
        companion object {
            const val DIAL_GENERATE_IMAGE = 501

            /**
             * AI表盘生成
             */
            const val DIAL_GENERATE_DIAL = 502

            /**
             * 接收到机器人回复结果
             */
            const val ASK_GENERATE_ANSWER = 601

            /**
             * LLM模型变更
             */
            const val ASK_SWITCH_MODEL = 602

            /**
             * 同步播放状态
             */
            const val TRANSLATE_PLAYER_STATE = 302

            /**
             * 取消/退出事件
             */
            const val SCENE_EXIT = 10001
        }
    }
}
