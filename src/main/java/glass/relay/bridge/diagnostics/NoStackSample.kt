package glass.relay.bridge.diagnostics

// Default stack sampler for HangWatch: captures nothing, so a hang is reported with an empty stack.
internal object NoStackSample : () -> Array<StackTraceElement>? {
    /**
     * Null rather than an empty array; HangWatch turns null into an empty stack.
     */
    override fun invoke(): Array<StackTraceElement>? = null
}
