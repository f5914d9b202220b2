package com.obnetia.sixdegrees.localbrain;

import com.obnetia.SixDegreesException;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Category;

/**
 * Exception for the local brain interface. The second constructor also logs a resolved copy of
 * itself.
 */
public class LocalBrainInterfaceException extends com.obnetia.SixDegreesException {

  /**
   *  Constructs a LocalBrainInterfaceException from 3 Strings: the method
   *  the error occurred in, the class bundle and an explanation.
   *
   *@param inMethod excepting method
   *@param inClassBundle class bundle
   *@param inExplanation explanation of exception
   */
  public LocalBrainInterfaceException(
    String inMethod,
    String inClassBundle,
    String inExplanation) {
    super(inMethod, inClassBundle, inExplanation);
  }

  static Class localBrainInterfaceClass;

  /**
   * The logger is named after LocalBrainInterface, not this class. If that class cannot be loaded,
   * initialising this class fails with NoClassDefFoundError.
   */
  static Category mLog =
      Category.getInstance((localBrainInterfaceClass != null
          ? localBrainInterfaceClass
          : (localBrainInterfaceClass =
                 classForName("com.obnetia.sixdegrees.localbrain.LocalBrainInterface")
             ))
        );

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   *  Constructs a LocalBrainInterfaceException from a resource bundle name,
   *  the method the error occurred in and the source exception. The texts
   *  are looked up in the bundle and the resulting exception is logged.
   *
   *@param inClassBundle resource bundle name
   *@param inMethod excepting method
   *@param inException source exception
   */
  public LocalBrainInterfaceException(
    String inClassBundle,
    String inMethod,
    Exception inException) {
    // The bundle name comes first here and the method second, the reverse of the three-String
    // constructor. The overload is chosen by the type of the third argument.
    super(inClassBundle, inMethod, inException);

    ResourceBundle voResBundle = ResourceBundle.getBundle(
          inClassBundle,
          Locale.getDefault()
        );

    // The key is the method name plus two spaces and "pkg": for "connect" it is "connect  pkg",
    // with the text under "connect". A missing bundle or key throws MissingResourceException.
    String voMethodKey = inMethod + "  pkg";

    LocalBrainInterfaceException voEx = new LocalBrainInterfaceException(
          voResBundle.getString(voMethodKey),
          inMethod,
          voResBundle.getString(inMethod)
        );

    // The severity and source are set on the logged copy, not on this exception.
    voEx.setSeverity(SixDegreesException.kSeverity_Error);
    if ( inException != null ) {
      voEx.setSourceException( inException );
    }

    mLog.error("LocalBrainInterface", voEx );
  }

}
