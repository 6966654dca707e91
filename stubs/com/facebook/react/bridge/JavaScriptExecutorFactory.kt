// Stand-in for React Native's JavaScript executor factory; the host runtime's engine can't run here.
package com.facebook.react.bridge

interface JavaScriptExecutorFactory
