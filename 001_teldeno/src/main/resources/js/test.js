// Evaluated before every script, after require.js (JavaScriptExecutor): nothing is added to the script API here.
