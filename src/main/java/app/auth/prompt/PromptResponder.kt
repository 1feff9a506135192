/*
 * Answers native login prompts; response is read by loginWithRetry when it remembers the password.
 */
package app.auth.prompt

interface PromptResponder {
    val response: String
    fun promptUser(banner: String, userPromptMessages: Array<String>, hidden: Boolean): Array<String>
}
