/**
 * Applies the FileInstall trace group and message bundle to every class in this package.
 */
@TraceOptions(traceGroup = "FileInstall", messageBundle = "com.ibm.alpine.service.fileinstall.internal.resources.FileInstallMessages")
package com.ibm.alpine.fileinstall.internal;

import com.ibm.websphere.ras.annotation.TraceOptions;
