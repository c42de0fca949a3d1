package com.client.pedius.ivr;

import java.util.ArrayList;

/**
 * The form fields of an IVR node.
 */
public class ArrayListVisualObj extends ArrayList<VisualObj> {
}
