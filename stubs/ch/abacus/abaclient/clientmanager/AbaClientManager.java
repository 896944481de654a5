package ch.abacus.abaclient.clientmanager;

import java.util.Arrays;

/**
 * Stand-in for the client manager program that the launcher starts by name: it only prints that it
 * started and with which arguments.
 */
public class AbaClientManager {

  public static void main(String[] args) {
    System.out.println("AbaClientManager started with " + Arrays.toString(args));
  }

}
