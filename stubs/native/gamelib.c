/* Stand-in for the game archive decoder library (libgamelib) behind com.brivanix.game.nat.GameLib.
   It decrypts nothing: decode hands its buffer back unchanged, so only plain archives and folders play. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_brivanix_game_nat_GameLib_init(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_brivanix_game_nat_GameLib_release(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_brivanix_game_nat_GameLib_reset(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_brivanix_game_nat_GameLib_prepare(JNIEnv *env, jclass cls) {}

JNIEXPORT jbyteArray JNICALL Java_com_brivanix_game_nat_GameLib_decode(JNIEnv *env, jobject self,
        jbyteArray buffer, jint offset, jint size) {
    return buffer;
}
