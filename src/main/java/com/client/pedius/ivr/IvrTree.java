package com.client.pedius.ivr;

import java.util.ArrayList;

/**
 * One level of a service's IVR menu.
 */
public class IvrTree extends ArrayList<IvrObj> {
}
