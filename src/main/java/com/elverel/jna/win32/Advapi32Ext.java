/*
 * Declares the advapi32 entry points that jna-platform's Advapi32 lacks or declares differently,
 * which callers use to build restricted tokens, SIDs and ACLs and to spawn processes under a
 * token. They are bound through JNA with W32APIOptions.DEFAULT_OPTIONS and take the structures
 * from AccCtrlExt and WinNTExt.
 */
package com.elverel.jna.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

/**
 * The advapi32 functions that jna-platform's {@link Advapi32} lacks, or declares in another form.
 */
public interface Advapi32Ext extends Advapi32 {
  /**
   * Native.load runs when the interface is initialized, so the first use of INSTANCE fails
   * wherever Advapi32 cannot be loaded.
   */
  Advapi32Ext INSTANCE = Native.load("Advapi32", Advapi32Ext.class, W32APIOptions.DEFAULT_OPTIONS);

  /**
   * lpEnvironment is a raw Pointer, so the caller builds the environment block itself; by the
   * Win32 rule a null pointer makes the child inherit the caller's environment.
   */
  boolean CreateProcessAsUserW(WinNT.HANDLE hToken, String lpApplicationName, String lpCommandLine,
      WinBase.SECURITY_ATTRIBUTES lpProcessAttributes, WinBase.SECURITY_ATTRIBUTES lpThreadAttributes,
      boolean bInheritHandles, int dwCreationFlags, Pointer lpEnvironment, String lpCurrentDirectory,
      WinBase.STARTUPINFO lpStartupInfo, WinBase.PROCESS_INFORMATION lpProcessInformation);

  /**
   * Each count must match the length of its array, and an array may be null when its count is
   * zero.
   */
  boolean CreateRestrictedToken(WinNT.HANDLE ExistingTokenHandle, int Flags, int DisableSidCount,
      WinNT.SID_AND_ATTRIBUTES[] SidsToDisable, int DeletePrivilegeCount,
      WinNT.LUID_AND_ATTRIBUTES[] PrivilegesToDelete, int RestrictedSidCount,
      WinNT.SID_AND_ATTRIBUTES[] SidsToRestrict, WinNT.HANDLEByReference NewTokenHandle);

  /**
   * Frees a SID from AllocateAndInitializeSid and returns NULL on success.
   */
  Pointer FreeSid(WinNT.PSID pSid);

  /**
   * Returns a Win32 error code, 0 on success, instead of setting the last error; the system
   * allocates the new ACL.
   */
  int SetEntriesInAcl(int cCountOfExplicitEntries, AccCtrlExt.EXPLICIT_ACCESS[] pListOfExplicitEntries,
      WinNT.ACL OldAcl, WinNT.PACLByReference NewAcl);

  /**
   * TokenInformation is a plain Structure so that one declaration takes any class, for example
   * TOKEN_DEFAULT_DACL, with its size() as the length in bytes.
   */
  boolean SetTokenInformation(WinNT.HANDLE TokenHandle, int TokenInformationClass,
      Structure TokenInformation, WinDef.DWORD TokenInformationLength);

  /**
   * All eight sub-authority slots are passed, but only the first nSubAuthorityCount are used; the
   * SID returned is freed with FreeSid.
   */
  boolean AllocateAndInitializeSid(WinNTExt.SID_IDENTIFIER_AUTHORITY pIdentifierAuthority,
      byte nSubAuthorityCount, int nSubAuthority0, int nSubAuthority1, int nSubAuthority2,
      int nSubAuthority3, int nSubAuthority4, int nSubAuthority5, int nSubAuthority6,
      int nSubAuthority7, WinNT.PSIDByReference pSid);
}
