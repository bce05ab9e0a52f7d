/*
 * Runs shell commands as child processes of either a plain shell or su, optionally waiting for
 * them and capturing their output. Each SH instance starts a fresh shell process per call and
 * writes the commands to its standard input; the WaitFor variants block until exit and then
 * collect stdout and stderr into a CommandResult. canSU probes root access by running id through
 * su and caches the outcome, which suOrSH then reads to pick a shell.
 */
package com.dordador.autoproxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ShellCommand {
	private static final String TAG = "tproxy-SC";
	
	public SH sh = new SH("sh");
	public SH su = new SH("su");
	
    //--cached result of the su check
    private Boolean can_su;
    
    public boolean canSU(boolean force_check) {
        if (can_su == null || force_check) {
            CommandResult r = su.runWaitFor("id");
            StringBuilder msg = new StringBuilder();
            if (r.stdout != null) {
            	msg.append(r.stdout).append(" ; ");
            }
            if (r.stderr != null) {
            	msg.append(r.stderr);
            }
            android.util.Log.d(TAG, "canSU() su["+r.exit_value+"]: "+msg.toString());
            // Root counts as available only when su exits with 0 after running id.
            can_su = r.success();
        }
        return can_su;
    }
    
    public SH suOrSH() { return can_su ? su : sh; }

	public class CommandResult {
		final ShellCommand m_command;
        public final String stdout;
        public final String stderr;
        public final int    exit_value;
        
        CommandResult(ShellCommand command, int exit_value_in)
        { this(command, exit_value_in,"",""); }
        
        public CommandResult(ShellCommand command, int exit_value_in, String stdout_in, String stderr_in)
        { 
        	m_command = command;
        	exit_value = exit_value_in; 
        	stdout = stdout_in; 
        	stderr = stderr_in;
        }

        public boolean success() { return exit_value == 0; }

	}

	public class SH {
		private String SHELL = "sh";

		public SH(String SHELL_in) { SHELL = SHELL_in; }
		
	    /**
	     * Reads only what is already buffered, since it is called after the process has exited;
	     * lines are rejoined with "\n", so the result has no trailing newline, and any read error
	     * yields an empty string.
	     */
	    private String getStreamLines(InputStream is) {
	    	DataInputStream dis = new DataInputStream(is);
	    	StringBuffer out = new StringBuffer();
	        
	        try {
	            if (dis.available() > 0)
	            	out = new StringBuffer( dis.readLine() );
	            while (dis.available() > 0) {
	                out.append("\n");
	                out.append(dis.readLine());
	            }
	            dis.close();
	        } catch (Exception ex) {
	            android.util.Log.e(TAG, ex.getMessage());
	            return "";
	        }
	        
	        return out.toString();
	    }

		public Process run(String command) {
	        Process process = null;
	        try {
	            android.util.Log.v(TAG, "Starting shell " + SHELL);
	            process = Runtime.getRuntime().exec(SHELL);
	            
	        	OutputStream os = process.getOutputStream();
	        	DataOutputStream osw = new DataOutputStream(os);
	        	
				android.util.Log.d(TAG, "Executing command:" + command);
	            // Prefixing exec makes the command replace the shell, so the exit value waited for
	            // later is the command's own.
	            osw.writeBytes( "exec " + command + "\n");
	            osw.flush();     
	        } catch (Exception e) {
	            android.util.Log.e(TAG, "Exception while trying to run: '" + command + "' ");
	            android.util.Log.e(TAG, e.getMessage());
	            process = null;
	        }
			return process;
		}
	
		public Process runMultiple(String commands) {
	        Process process = null;
	        try {
	            android.util.Log.v(TAG, "Starting shell " + SHELL);
	            process = Runtime.getRuntime().exec(SHELL);
	            
	        	OutputStream os = process.getOutputStream();
	        	DataOutputStream osw = new DataOutputStream(os);
	        	
				android.util.Log.d(TAG, "Executing commands:" + commands);
	            osw.writeBytes(commands + "\n");
	            // The commands run one after another in the same shell; the closing exit ends it
	            // so waitFor can return, with the shell reporting the last command's status.
	            osw.writeBytes("exit\n");
	         
	            osw.flush();      
	        } catch (Exception e) {
				android.util.Log.e(TAG, "Exception while trying to run: '" + commands + "' ");
				e.printStackTrace();
	            process = null;
	        }
	        return process;
		}

	    public CommandResult runWaitFor(String command) {
			Process process = run(command);
	        int exit_value = 0;
	        // Unlike runMultipleWaitFor, out and err stay null if waiting or reading fails, which
	        // is why canSU checks them for null.
	        String out = null, err = null;
	        try {
	            android.util.Log.v(TAG, "Waiting for command execution...");
	            exit_value = process.waitFor();
	            android.util.Log.v(TAG, "Execution complete");
	            
	            out = getStreamLines( process.getInputStream() );
	            err = getStreamLines( process.getErrorStream() );
	        } catch (Exception ex) {
	            android.util.Log.e(TAG, "runWaitFor " + ex.toString());
	            // A shell that could not be started or waited for is a failure, as in
	            // runMultipleWaitFor.
	            exit_value=1;
	        }
	        return new CommandResult(ShellCommand.this, exit_value,out,err);
	    }
	
	    public CommandResult runMultipleWaitFor(String commands) {
	        Process process = runMultiple(commands);
	        int exit_value = 0;
	        String out = "", err = "";
	        try {
	            android.util.Log.v(TAG, "Waiting for command execution...");
	            exit_value = process.waitFor();
	            android.util.Log.v(TAG, "Execution complete");
	            
	            out = getStreamLines( process.getInputStream() );
	            err = getStreamLines( process.getErrorStream() );
	        } catch (Exception ex) {
	            android.util.Log.e(TAG, "runWaitFor " + ex.toString());
	            exit_value=1;
	            out = "";
	            // On failure the exception text is returned in place of stderr.
	            err = ex.toString();
	        }
	        return new CommandResult(ShellCommand.this, exit_value,out,err);
	    }

	}

}
