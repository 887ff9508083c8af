/*
 * Keeps one lazily created AiToolsRepository for the whole process, using double-checked locking
 * on a volatile field so that two first calls still build only one instance.
 */
package com.example.danmaku.app.data.Repository

/** AI 工具仓库（弹幕数据管理器持有的单例） */
class AiToolsRepository private constructor() {
    companion object {
        @Volatile
        private var INSTANCE: AiToolsRepository? = null

        fun getInstance(): AiToolsRepository =
            INSTANCE ?: synchronized(this) { INSTANCE ?: AiToolsRepository().also { INSTANCE = it } }
    }
}
