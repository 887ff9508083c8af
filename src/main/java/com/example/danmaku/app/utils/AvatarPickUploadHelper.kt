/*
 * Builds a gallery pick intent and turns the picked image Uri into an uploaded avatar. The image
 * is first copied on the IO dispatcher into a new file under the app's files directory, and that
 * file's path is then handed to the repository's avatar upload. The combined flow uploads first.
 * Only if that succeeds does it save the returned URL, together with the nickname and
 * introduction, through a profile update, and it returns the URL.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.model.Result
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AvatarPickUploadHelper {

    /**
     * The caller launches this intent and passes the Uri it gets back to uploadAvatarFromUri.
     */
    fun pickImageIntent(): Intent =
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

    /**
     * 从相册 Uri 写入 [filesDir]/user_avatar，并上传头像
     */
    suspend fun uploadAvatarFromUri(
        context: Context,
        repo: UserInfoRepository,
        uri: Uri
    ): Result<String> {
        val file = withContext(Dispatchers.IO) {
            // A failed or null open makes the IO block return null, which becomes the IOException
            // result below rather than a thrown error.
            val input = runCatching { context.contentResolver.openInputStream(uri) }.getOrNull() ?: return@withContext null
            val dir = File(context.filesDir, "user_avatar")
            if (!dir.exists()) dir.mkdirs()
            // The millisecond timestamp gives each pick its own file, so an earlier copy is never
            // overwritten. The .jpg suffix is fixed whatever the source format is.
            val out = File(dir, "avatar_${System.currentTimeMillis()}.jpg")
            try {
                input.use { stream ->
                    out.outputStream().use { output -> stream.copyTo(output) }
                }
                out
            } catch (e: Exception) {
                null
            }
        }
        if (file == null) {
            return Result.Error(IOException("读取或保存图片失败"))
        }
        return repo.uploadAvatar(file.absolutePath)
    }

    suspend fun uploadAndUpdateProfile(
        context: Context,
        repo: UserInfoRepository,
        uri: Uri,
        nickname: String,
        introduce: String
    ): Result<String> {
        val up = uploadAvatarFromUri(context, repo, uri)
        // An upload error is passed through unchanged, and no profile update is attempted.
        if (up is Result.Error) return up
        // The cast holds because Result has only Success and Error, as the exhaustive when below
        // also relies on.
        val url = (up as Result.Success).data
        // If the profile update fails, the avatar has already been uploaded, yet the call still
        // reports an Error.
        return when (val u = repo.updateUserInfo(nickname, url, introduce)) {
            is Result.Success -> Result.Success(url)
            is Result.Error -> Result.Error(u.exception)
        }
    }
}
