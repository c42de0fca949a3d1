package com.client.pedius;

/**
 * The call screen for an incoming call accepted on the ringing screen (IncomingCall
 * .start_Incoming_call): ChiamataSuperclass with isAnIncomingCAll and the accepted call's cookie.
 */
public class IncomingCallActivity extends ChiamataSuperclass {
}
