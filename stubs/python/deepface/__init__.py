# Stand-in for the deepface package (not served here).
