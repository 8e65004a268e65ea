package com.jalvilix.androidsdk.util;

import java.util.ArrayList;

/**
 * A util class holding the parameters for DFP.
 *
 */
public abstract class DFPParams {
  /**
   * A single static mutable list shared by all users of this class.
   */
  public static ArrayList<String> dfpParams = new ArrayList<>();
}
