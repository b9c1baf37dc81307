package com.pelvador.AmAgent;

import com.pelvador.AmAgent.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shell 명령을 실행한다.
 */
public class ProcessUtil {

	/**
	 * 시스템 명령을 실행한다.
	 * @param command 수행할 Command String
	 * @return Command 결과
	 */
	public static String exec( String... command )
	{
		InputStream is = null;
        String output = null;
        try
        {
			ArrayList<String> cmds = new ArrayList<String>( command.length );
			for( String c : command )
				cmds.add(c);

			Process proc = new ProcessBuilder(cmds).start();
			final byte[] buffer = new byte[1024];
			int len, nTotal = 0;
			int nAvail = buffer.length, nOffs = 0;
	        is = proc.getInputStream();
	        // Reads at most 1024 bytes of stdout and drops the rest. Stderr is not read.
	        while( (len = is.read(buffer, nOffs, nAvail)) != -1 )
	        {
				nTotal += len;
				if( (nAvail -= len) <= 0 )
					break;	// buffer full, ignore the rest
				nOffs += len;
	        }
	        // The process is destroyed without waiting for its exit code.
	        proc.destroy();
	        output = new String(buffer, 0, nTotal);
        }
        catch( Exception e )
        {
        	// returns null on failure
        }
        finally
        {
			Utils.closeStream( is );
        }
		return output;
	}

}
