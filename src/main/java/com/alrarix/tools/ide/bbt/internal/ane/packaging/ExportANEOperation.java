/*
 * Packages an AIR Native Extension (ANE) from the settings held in an export descriptor. execute
 * validates and saves those settings, then builds the selected CDT configurations when auto-build
 * is on. It stages the SWC, its extracted library.swf and each platform library in a scratch
 * directory, then hands them all to the ADT tool. The scratch directory is removed and the output
 * folder refreshed whether or not packaging succeeds. getConfigsToBuild decides what is built, and
 * getANEFile exposes where the package lands.
 */
package com.alrarix.tools.ide.bbt.internal.ane.packaging;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.internal.core.packaging.ADTTool;
import com.alrarix.tools.ide.bbt.internal.ane.ANEPlugin;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.utils.IOperation;
import com.alrarix.tools.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

public class ExportANEOperation implements IOperation {

	/**
	 * Supplies every input and output location, and is read by all the methods below.
	 */
	private final ExportANEDescriptor model;

	public ExportANEOperation( ExportANEDescriptor model ) {
		this.model = model;
	}

	@Override
	public void execute( IProgressMonitor pmon ) throws CoreException {
		Collection<IConfiguration> configsToBuild = getConfigsToBuild();
		// Work units: 1 for save, one per configuration built, 1 for the SWC copy, 1 for
		// extracting library.swf, one per platform library and 1 for packaging; with 2
		// configurations and 2 libraries that is 4 + 2 + 2 = 8.
		SubMonitor monitor =
			SubMonitor.convert( pmon, "Export AIR Native Extension", 4 + configsToBuild.size() + model.getPlatformLibraries().size() );
		// Only error-level problems abort here, before anything is saved or built; warnings let
		// the export continue.
		IStatus validationStatus = model.validate();
		if ( validationStatus.getSeverity() >= IStatus.ERROR ) {
			throw new CoreException( validationStatus );
		}
		model.save();
		monitor.worked( 1 );
		// Auto-build off gives an empty list, so the build step is skipped and its share of the
		// monitor is zero.
		if ( !configsToBuild.isEmpty() ) {
			ManagedBuildManager.buildConfigurations( Iterables.toArray( configsToBuild, IConfiguration.class ), monitor.newChild( configsToBuild
				.size() ) );
		}
		File tmpDir;
		try {
			// reserve a unique name, then turn it into a directory
			tmpDir = File.createTempFile( "anepkg", null );
			tmpDir.delete();
			tmpDir.mkdir();
		} catch ( IOException e ) {
			throw new CoreException( ANEPlugin.status( IStatus.ERROR, "Failed to create temporary directory for ANE packaging.", e ) );
		}
		try {
			// Only the last segment of the output path is used, and it is placed in the
			// descriptor's container, which is created first if missing.
			File outputFile = ensureContainer( model.getContainer() ).getLocation().append( model.getOutputANEPath().lastSegment() ).toFile();
			File extSWC = copy( model.getSWC().toFile(), tmpDir, monitor.newChild( 1 ) );
			File librarySWF = extract( extSWC, "library.swf", tmpDir, monitor.newChild( 1 ) );
			ExportANEDescriptor.ExtensionDescriptor ext = model.getExtensionDescriptor();
			// Copying into a new map lets setValue swap in the staged copies without changing the
			// descriptor's own map.
			Map<String, File> platformLibs = Maps.newHashMap( model.getPlatformLibraries() );
			for ( Map.Entry<String, File> next : platformLibs.entrySet() ) {
				// Each library goes under a directory named by its map key; for example a key "k"
				// and file "lib.a" give tmpDir/k/lib.a.
				next.setValue( copy( next.getValue(), new File( tmpDir, next.getKey() ), monitor.newChild( 1 ) ) );
			}
			File extensionXML = ext.getExtensionXML().getLocation().toFile();
			SDKToolResult toolResult =
				new ADTTool( model.getAIRSDK() ).packageANE( outputFile,
					extensionXML,
					extSWC,
					librarySWF,
					platformLibs,
					tmpDir,
					monitor.newChild( 1 ) );
			// isOK is false for warnings too, so any non-OK result from ADT fails the export.
			if ( !toolResult.getStatus().isOK() ) {
				throw new CoreException( toolResult.getStatus() );
			}
		} finally {
			// The finally block runs even when packaging throws, so the scratch directory is
			// always removed.
			delete( tmpDir );
			// Depth one is enough because the ANE is written directly into this container.
			model.getContainer().refreshLocal( IResource.DEPTH_ONE, null );
		}
	}

	/**
	 * Recursion creates missing ancestors from the top down before the container itself, since a
	 * folder cannot be created under a missing parent.
	 */
	private IContainer ensureContainer( IContainer container ) throws CoreException {
		if ( !container.exists() ) {
			ensureContainer( container.getParent() );
			( (IFolder)container ).create( true, true, null );
		}
		return container;
	}

	private File copy( File sourceFile, File destDir, IProgressMonitor monitor ) throws CoreException {
		IFileStore source = EFS.getStore( sourceFile.toURI() );
		// The copy keeps the source's file name, so inputs that may share a name (as device and
		// simulator libraries often do) are given directories of their own.
		File result = new File( destDir, sourceFile.getName() );
		// Without the SHALLOW flag, mkdir also creates missing parents and does not fail if the
		// directory already exists.
		EFS.getStore( destDir.toURI() ).mkdir( EFS.NONE, null );
		source.copy( EFS.getStore( result.toURI() ), EFS.OVERWRITE, monitor );
		return result;
	}

	/**
	 * Treats the archive as a ZIP file and writes the named entry to destDir under the same name.
	 */
	private File extract( File zip, String file, File destDir, IProgressMonitor monitor ) throws CoreException {
		File result = new File( destDir, file );
		InputStream input = null;
		OutputStream output = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile( zip );
			ZipEntry entry = zipFile.getEntry( file );
			if ( entry == null ) {
				// Thrown inside the try so the catch below wraps it into a CoreException naming
				// the file and archive.
				throw new FileNotFoundException( "No such ZIP entry: " + zip.getName() + "!" + file );
			}
			input = new BufferedInputStream( zipFile.getInputStream( entry ) );
			output = new BufferedOutputStream( new FileOutputStream( result ) );
			byte[] buf = new byte[0x1000];
			int read = input.read( buf );
			while ( read >= 0 ) {
				output.write( buf, 0, read );
				read = input.read( buf );
			}
			return result;
		} catch ( IOException e ) {
			throw new CoreException( ANEPlugin.status( IStatus.ERROR, "Failed to extract " + file + " from archive " + zip.getAbsolutePath(), e ) );
		} finally {
			// Output is closed first so its buffered bytes are flushed to disk. Close failures are
			// ignored because the copy has already succeeded or failed by then.
			if ( output != null ) {
				try {
					output.close();
				} catch ( IOException e ) {
				}
			}
			if ( input != null ) {
				try {
					input.close();
				} catch ( IOException e ) {
				}
			}
			if ( zipFile != null ) {
				try {
					zipFile.close();
				} catch ( IOException e ) {
				}
			}
		}
	}

	private void delete( File dir ) throws CoreException {
		// Deletion through EFS also removes the directory's contents.
		EFS.getStore( dir.toURI() ).delete( EFS.NONE, null );
	}

	private Collection<IConfiguration> getConfigsToBuild() {
		Collection<IConfiguration> result;
		if ( !model.isAutoBuild() ) {
			result = Collections.emptyList();
		} else {
			ICProjectDescription projDesc = CCorePlugin.getDefault().getProjectDescription( model.getProject(), false );
			result = Lists.newArrayListWithCapacity( 2 );
			// The first configuration is used as the reference: recursive make builds only that
			// one, otherwise the named device and simulator configurations are built.
			ICConfigurationDescription defaultConfig = projDesc.getConfigurations()[0];
			if ( MBSUtil.isRecursiveMake( defaultConfig ) ) {
				result.add( ManagedBuildManager.getConfigurationForDescription( defaultConfig ) );
			} else {
				// Blank names are skipped. For example, a device name with a blank simulator name
				// yields one configuration, well within the capacity of 2.
				if ( !StringUtil.isBlank( model.getDeviceConfiguration() ) ) {
					result.add( ManagedBuildManager.getConfigurationForDescription( projDesc.getConfigurationByName( model
						.getDeviceConfiguration() ) ) );
				}
				if ( !StringUtil.isBlank( model.getSimulatorConfiguration() ) ) {
					result.add( ManagedBuildManager.getConfigurationForDescription( projDesc.getConfigurationByName( model
						.getSimulatorConfiguration() ) ) );
				}
			}
		}
		return result;
	}

	public IFile getANEFile() {
		// Resolves the output path against the project rather than the container used by execute.
		return model.getProject().getFile( model.getOutputANEPath() );
	}

}
