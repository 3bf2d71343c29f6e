# Stand-in for the paddlespeech package (not served here): only what paddleASRCmd.py calls.
