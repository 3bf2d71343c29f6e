# Stand-in for py4j's Python side (not served here): only what the operators' scripts call.
