package app.drawable;

import androidx.core.graphics.PathParser;

/**
 * @noinspection ForLoopReplaceableByForEach
 */
public abstract class VectorPath extends VectorNode{
    public PathParser.PathDataNode[] pathData=null;

    public int pathCount=0;
    public String pathName;

    public VectorPath(){
    }

    public PathParser.PathDataNode[] getPathData(){
        return pathData;
    }

    public String getPathName(){
        return this.pathName;
    }

    /**
     * When the new segments match the current ones in count, in type and in parameter count, the
     * values are copied into the existing objects. Otherwise pathData is replaced by the result of
     * PathParser.deepCopyNodes.
     */
    public void setPathData(PathParser.PathDataNode[] segments){
        boolean canMorph=true;
        // A null current or new array always takes the replace branch.
        if(pathData==null||segments==null||pathData.length!=segments.length){
            canMorph=false;
        }
        else{
            for(int i=0; i<pathData.length; i = i + 1){
                // The first mismatch is enough to rule out an in-place copy.
                if(pathData[i].mType!=segments[i].mType||pathData[i].mParams.length!=segments[i].mParams.length){
                    canMorph=false;
                    break;
                }
            }
        }

        //The two node list shapes are the same, only copy the value.
        if(canMorph){
            for(int i=0; i<segments.length; i = i + 1){
                pathData[i].mType=segments[i].mType;
                for(int j=0; j<segments[i].mParams.length; j = j + 1){
                    pathData[i].mParams[j]=segments[i].mParams[j];
                }
            }
        }
        else{
            pathData=PathParser.deepCopyNodes(segments);
        }
    }

    public VectorPath(VectorPath copy){
        this.pathName=copy.pathName;
        // Uses PathParser.deepCopyNodes rather than sharing the other path's array.
        this.pathData=PathParser.deepCopyNodes(copy.pathData);
    }
}
