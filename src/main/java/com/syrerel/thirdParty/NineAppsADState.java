/*
 * Stages a banner ad passes through; NineAppsManager tracks its banner with these.
 */
package com.syrerel.thirdParty;

enum  NineAppsADState {
    idle,
    loading,
    load,
    show,
    hide,
    close
}
