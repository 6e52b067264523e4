package com.torvato.novusapp;

// Works through one quarter of the map columns per call and, where a column
// changes to tile 0, extends that run by a length taken from the table data
public final class TableDecoder{
	static int tableBase;
	static int fillIndex;
	static int symbolIndex;
	static int stride;
	static int nodeIndex;
	int prevBit;
	int curBit;
	int precision;
	int mode;
	int symbolCount;
	int shiftAmount;
	int tableEnd;
	
	public final void decodeTable(
			int quarter
			){
		try{
			// Each value selects one 256-column quarter of columns 0..1023.
			switch(quarter){
			case(0):
				tableBase = 0;
				tableEnd = 256;
				this.mode = 0;
				break;
			case(1):
				tableBase = 256;
				tableEnd = 512;
				break;
			case(2):
				tableBase = 512;
				tableEnd = 768;
				break;
			case(3):
				tableBase = 768;
				tableEnd = 1024;
				break;
			}
			while(tableBase < tableEnd){
				precision = Resources.nextRandom(1);
				this.mode = Resources.nextRandom(3);
				// Modes 0 and 1 sample every 32nd table entry for 128 columns, and mode 2 every
				// 16th for 256, cut at the quarter's end. The mask keeps the index within 0..4095.
				switch(mode){
				case(0):
				case(1):
					symbolCount = 128;
					shiftAmount = 5;
					break;
				case(2):
					symbolCount = 256;
					shiftAmount = 4;
					break;
				}
				for(
					symbolIndex = 0;
					symbolIndex < symbolCount && tableBase + symbolIndex < tableEnd;
					symbolIndex++
				){
					stride = Display.sinTable[
						(symbolIndex << shiftAmount) & 0x00000FFF
					];
					// The shift parses as >> (11 - precision).
					stride = stride >> 11 - precision;
					if(stride < 0){
						stride = -stride;
					}
					// A stride of zero leaves the column unchanged
					if(stride != 0){
						prevBit = Display.getTile(
								tableBase + (symbolIndex), 
								0
							);
						for(
							nodeIndex = 1; 
							nodeIndex < 511; 
							nodeIndex++
						){
							if(nodeIndex < 511){
								curBit = Display.getTile(
										tableBase + (symbolIndex), 
										nodeIndex
									);
								// Only a change into tile 0 starts a fill. clearRowRange is then
								// called stride times, with end rows nodeIndex to nodeIndex +
								// stride - 1, and the scan skips past the run.
								if(curBit != prevBit){
									if(curBit == 0){
										for(
												fillIndex = 0;
												fillIndex < stride;
												fillIndex++
											){
											Display.clearRowRange(
												tableBase + (symbolIndex),
												nodeIndex, 
												fillIndex + (nodeIndex)
											);											
										}
										nodeIndex += stride + 2;
									}
								}
							}
							prevBit = curBit;
						}
					}
				}
				tableBase += symbolCount;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
