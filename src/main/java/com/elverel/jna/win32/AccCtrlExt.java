package com.elverel.jna.win32;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;

/**
 * The accctrl.h structures that SetEntriesInAcl takes, in their wide-character form.
 */
public interface AccCtrlExt {

  /**
   * EXPLICIT_ACCESS_W: an access entry for SetEntriesInAcl.
   */
  @Structure.FieldOrder({"grfAccessPermissions", "grfAccessMode", "grfInheritance", "Trustee"})
  class EXPLICIT_ACCESS extends Structure {
    public WinDef.DWORD grfAccessPermissions;
    public int grfAccessMode;
    public WinDef.DWORD grfInheritance;
    public TRUSTEE Trustee;
  }

  /**
   * TRUSTEE_W: the user, group or program an access entry applies to.
   */
  @Structure.FieldOrder({"pMultipleTrustee", "MultipleTrusteeOperation", "TrusteeForm", "TrusteeType",
      "ptstrName"})
  class TRUSTEE extends Structure {
    public Pointer pMultipleTrustee;
    public int MultipleTrusteeOperation;
    public int TrusteeForm;
    public int TrusteeType;
    public Pointer ptstrName;
  }
}
