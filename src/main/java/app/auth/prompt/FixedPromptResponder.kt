/*
 * Answers prompts with one preset string. promptUser returns one copy per message, so an empty
 * message array gives an empty answer, and response exposes the same string.
 */
package app.auth.prompt

class FixedPromptResponder(promptResponse: String) : PromptResponder {

    override var response: String
    private val promptResponse: String

    init {
        this.response = promptResponse
        this.promptResponse = promptResponse
    }

    // Answers every prompt with the fixed response
    override fun promptUser(
        banner: String,
        userPromptMessages: Array<String>,
        hidden: Boolean
    ): Array<String> {
        return userPromptMessages.map { promptResponse }.toTypedArray()
    }

}
