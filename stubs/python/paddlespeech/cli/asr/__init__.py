# Stand-in for paddlespeech.cli.asr (not served here).
