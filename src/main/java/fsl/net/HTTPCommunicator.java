package fsl.net;

/**
 * Records the HTTP fields that may be used when delivering messages over HTTP.
 */
interface HTTPCommunicator
{
  // represents the only HTTP version currently supported
  static final String HTTP_VERSION = "HTTP/1.1";

  //represents the only HTTP method currently supported
  static final String HTTP_POST = "POST";

  // the following are standard HTTP fields
  static final String HOST = "Host";
  static final String CACHE_CONTROL = "Cache-Control";
  static final String PRAGMA = "Pragma";
  static final String CONTENT_TYPE = "Content-Type";
  static final String CONTENT_LENGTH = "Content-Length";
  
  // the following are custom HTTP fields used by the Fluke middleware
  static final String FXC_RELAYER_URL = "FXC-Relayer-URL"; // URL of the Relayer
  static final String FXC_ID = "FXC-ID";
  static final String FXC_SOURCE = "FXC-Source"; // Endpoint
  static final String FXC_RELAYER = "FXC-Relayer"; // Endpoint
  static final String FXC_REPEATER = "FXC-Repeater"; // Endpoint
  static final String FXC_RECIPIENT = "FXC-Recipient"; // Endpoint
  static final String FXC_TARGETS = "FXC-Targets"; // Endpoint [, Endpoint]*
  static final String FXC_PATH = "FXC-Path"; // Endpoint [, Endpoint]*
  static final String FXC_MESSAGE_TYPE = "FXC-Message-Type"; // Message class name
  static final String FXC_DELIVERY_FAILURE_ID = "FXC-Delivery-Failure-ID"; // Identifier field from Message in failure field
  static final String FXC_DELIVERY_FAILURE_FAILED_TARGETS = "FXC-Delivery-Failure-Failed-Targets"; // Endpoint [, Endpoint]*
  static final String FXC_DELIVERY_FAILURE_LAST_RECIPIENT = "FXC-Delivery-Failure-Last-Recipient"; // Endpoint
  static final String FXC_DELIVERY_FAILURE_FAILED_RECIPIENT = "FXC-Delivery-Failure-Failed-Recipient"; // Endpoint
  static final String FXC_DELIVERY_FAILURE_DESCRIPTION = "FXC-Delivery-Failure-Description"; // free text
}
