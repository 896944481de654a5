package ch.abacus.abaclient.client;

import java.util.Arrays;

/**
 * Stand-in for the client program that the launcher starts by name: it only prints that it started
 * and with which arguments.
 */
public class AbaClient {

  public static void main(String[] args) {
    System.out.println("AbaClient started with " + Arrays.toString(args));
  }

}
