// Stand-in for React Native's JavaScript bundle loader; the host runtime's engine can't run here.
package com.facebook.react.bridge

interface JSBundleLoader
