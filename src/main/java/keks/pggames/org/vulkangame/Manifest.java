package keks.pggames.org.vulkangame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission required to receive messages. This should generally be a signature permission to ensure only your own app's messages are received. The default value is set accordingly.
     */
    public static final String C2D_MESSAGE="org.pggames.keks.permission.C2D_MESSAGE";
  }
}
