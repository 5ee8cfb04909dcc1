package app.player.media;

import android.content.res.Resources;
import android.view.View;

import com.google.common.base.Strings;

import h.a.a.faults.Logger;

import app.database.LogEntry;

import eu.chainfire.libsuperuser.Shell;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.NoSuchElementException;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.command.CommandParser;
import uk.org.galrivio.command.HttpCommand;
import uk.org.galrivio.command.ShellCommand;
import uk.org.galrivio.player.R;
import uk.org.galrivio.xmds.CommandRegistry;
import uk.org.galrivio.xmds.ErrorReporter;

public class ShellCommandWidget extends Media {
	public final String logTag = "XFA:ShellCommand";
	private String command = "";
	private Command parsedCommand = null;
	private boolean useShell = false;

	@Override
	public void initialise() {
		super.initialise();
		setPaused(false);

		Resources resources = player.getResources();
		useShell = resources.getBoolean(R.bool.useShellCommands);
		try {
			String commandCode = getOptions().getValue("commandCode");
			if (!Strings.isNullOrEmpty(commandCode)) {
				this.parsedCommand = CommandRegistry.getCommand(commandCode);
			} else {
				// The command might be a URL encoded string, so it is always decoded.
				String androidCommand = getOptions().getString("androidCommand", getOptions().getValue("linuxCommand"));
				String com = getOptions().getString("globalCommand", androidCommand);

				if (Strings.isNullOrEmpty(com)) {
					throw new RuntimeException("Command string empty");
				}

				this.command = URLDecoder.decode(com, "UTF-8");
				if (!useShell && !Shell.SU.available()) {
					throw new RuntimeException("Root is not available");
				}
			}

			setPaused(true);
		} catch (final UnsupportedEncodingException e) {
			ErrorReporter.submit(new LogEntry(
					player.getApplicationContext(),
					LogEntry.TYPE_AUDIT,
					logTag,
					"Unable to decode command"));
		} catch (final NoSuchElementException e) {
			ErrorReporter.submit(new LogEntry(
					player.getApplicationContext(),
					LogEntry.TYPE_AUDIT,
					logTag,
					"Command not found with code: " + e.getMessage()));
		} catch (final RuntimeException e) {
			ErrorReporter.submit(new LogEntry(
				player.getApplicationContext(),
				LogEntry.TYPE_AUDIT,
				logTag,
				"Root Access not available for Shell Command"));
		}
	}

	@Override
	public boolean isLoaded() {
		if( !isPaused()) return false;

		return true;
	}

	@Override
	public boolean isTransitionCapable() {
		return false;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public boolean hasView() {
		return false;
	}

	@Override
	public void start(int position) throws Exception {
		execute();
		super.start(position);
	}

	public void execute() {
		Logger.tag(logTag).info("executeCommand: %s", describe());

		// A command looked up by its code takes precedence over a command string
		if (parsedCommand != null) {
			ErrorReporter.execute(new ShellCommand(player.getApplicationContext(), parsedCommand));
		} else {
			// Run the command string on a background thread
			Thread commandThread = new Thread(commandTask, "executeCommand_" + mediaId);
			commandThread.start();
		}
	}

	/**
	 * The task that runs the command string
	 */
	private final Runnable commandTask = this::runCommand;

	/**
	 * Runs the command string over HTTP, in a plain shell or in a root shell
	 */
	private void runCommand() {
		try {
			if (command.startsWith("http|")) {
				new HttpCommand().execute(CommandParser.parse(command));
			} else if (useShell) {
				Shell.SH.run(command);
			} else {
				Shell.SU.run(command);
			}
		}
		catch (Exception e) {
			Logger.tag(logTag).error("executeCommand: failed to execute: %s", e.getMessage());

			// Catch any execution exceptions so that they don't halt anything else that is going on
		}
	}
}
